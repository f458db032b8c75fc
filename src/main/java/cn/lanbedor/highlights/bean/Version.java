/*
 * Plain holder of version configuration: a config name, a maximum page count and a version code,
 * each exposed through getters and setters. versionCode is declared after its accessors, which
 * Java allows for fields.
 */
package cn.lanbedor.highlights.bean;

/**功能描述
  * 版本配置信息
  */
public class Version {
    String configName;
    int    maxPage;

    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    int versionCode;//版本号


}
