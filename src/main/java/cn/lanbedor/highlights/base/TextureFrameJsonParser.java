/*
 * Reads a sprite-atlas JSON file from the app's assets and turns each entry of its "frames" array
 * into a frame object holding the source rectangle, the rotated flag and the width and height. All
 * four public methods repeat the same steps: open the asset through the Context given at
 * construction, decode it as UTF-8, walk "frames", and build one object per entry. They differ
 * only in the result: ClipEntity objects keyed by filename, ClipEntity objects in file order,
 * AnimFrame objects in file order, or AnimFrame objects whose filename starts with a key. I/O and
 * JSON errors are printed and swallowed, so a failure part way returns the entries built so far,
 * and an empty result comes back as null.
 */
package cn.lanbedor.highlights.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;

import cn.lanbedor.highlights.base.sprite.entity.AnimFrame;
import cn.lanbedor.highlights.base.sprite.entity.ClipEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析TexturePacker 的json串
 */
public class TextureFrameJsonParser {

	/**
	 * Used only to reach the AssetManager; it is set once by the constructor.
	 */
	Context context;
	
	public TextureFrameJsonParser(Context ct) {
		this.context = ct;
	}
	
	/**
	 * 返回的对象不在按原先的数组顺序了
	 */
	public HashMap<String,ClipEntity> parseClipFrame2(String jsonfile) {
		// jsonfile is a path relative to the assets folder, as AssetManager.open expects.
		AssetManager aManager = context.getAssets(); 
		// Keyed by filename, so a later entry with the same filename replaces an earlier one, and
		// iteration follows HashMap order rather than file order.
		HashMap<String,ClipEntity> list = new HashMap<String,ClipEntity>();
		try {
            InputStream is = aManager.open(jsonfile);
            // The buffer is sized from available() and filled by a single read before the bytes
            // are decoded.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String result = new String(buffer, "utf-8");   
    	    is.close();
    	    try {
    	    	JSONObject jsonObject = new JSONObject(result);
    	    	// "frames" must be a JSON array; any other shape throws here and the method
    	    	// returns null.
    	    	JSONArray jsonArray = jsonObject.getJSONArray("frames");
    	    	for (int i = 0; i < jsonArray.length(); i++) {
    	    		JSONObject childObject = jsonArray.getJSONObject(i);
    	    		JSONObject childFrameObject = childObject.getJSONObject("frame");
    	    		// "rotated" is required on every entry; if it is absent the JSONException ends
    	    		// the loop and only earlier entries are returned.
    	    		boolean rotate = childObject.getBoolean("rotated");
    	    		if(childFrameObject!=null){
        	    		 // The array index i goes into the clip, so each map value still records
        	    		 // its position in the file.
        	    		 ClipEntity clip = new ClipEntity(i);
	        	    	 String filename = childObject.getString("filename");
	        	       	 int x = childFrameObject.getInt("x");
	        	       	 int y = childFrameObject.getInt("y");
	        	       	 int w = childFrameObject.getInt("w");
	        	       	 int h = childFrameObject.getInt("h");
	        	       	 clip.setFilename(filename);
	        	       	 // Rect takes left, top, right and bottom, so x,y,w,h are converted: x=10,
	        	       	 // y=20, w=30, h=40 gives Rect(10,20,40,60). Width and height are stored
	        	       	 // as read, with no swap for rotated frames.
	        	       	 clip.setFrameRect(new Rect(x,y,x+w,y+h));
	        	       	 clip.setRotated(rotate);
	        	       	 clip.setWidth(w);
	        	       	 clip.setHeight(h);
	        	       	 list.put(filename, clip);
    	    		}
    	    	}
    	    } catch (JSONException e) {
    	    	  e.printStackTrace();
    	    }
		 }catch (IOException e) {
		        e.printStackTrace();
		 }
		// A missing file, a bad document and an empty "frames" array all give null, so callers
		// must check for null.
		if(list.size()>0) return list;
		else 	return null;
	}
		
	/**
	 * 返回的对象为按原先的json 数组顺序
	 */
	public ArrayList<ClipEntity> parseClipFrame(String jsonfile) {
		AssetManager aManager = context.getAssets(); 
		// A list keeps file order and keeps duplicate filenames, unlike parseClipFrame2.
		ArrayList<ClipEntity> list = new ArrayList<ClipEntity>();
		try {
            InputStream is = aManager.open(jsonfile);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String result = new String(buffer, "utf-8");   
    	    is.close();
    	    try {
    	    	JSONObject jsonObject = new JSONObject(result);
    	    	JSONArray jsonArray = jsonObject.getJSONArray("frames");
    	    	for (int i = 0; i < jsonArray.length(); i++) {
    	    		JSONObject childObject = jsonArray.getJSONObject(i);
    	    		JSONObject childFrameObject = childObject.getJSONObject("frame");
    	    		boolean rotate = childObject.getBoolean("rotated");
    	    		if(childFrameObject!=null){
        	    		 ClipEntity clip = new ClipEntity(i);
	        	    	 String filename = childObject.getString("filename");
	        	       	 int x = childFrameObject.getInt("x");
	        	       	 int y = childFrameObject.getInt("y");
	        	       	 int w = childFrameObject.getInt("w");
	        	       	 int h = childFrameObject.getInt("h");
	        	       	 clip.setFilename(filename);
	        	       	 clip.setFrameRect(new Rect(x,y,x+w,y+h));
	        	       	 clip.setRotated(rotate);
	        	       	 clip.setWidth(w);
	        	       	 clip.setHeight(h);
	        	       	 // Each clip's index i equals its position in the "frames" array.
	        	       	 list.add(clip);
    	    		}
    	    	}
    	    } catch (JSONException e) {
    	    	  e.printStackTrace();
    	    }
		 }catch (IOException e) {
		        e.printStackTrace();
		 }
		if(list.size()>0) return list;
		else 	return null;
	}
	
	/**
	 * Same steps as parseClipFrame, but builds AnimFrame objects, which get no filename or index;
	 * their order in the list is the only link to the file.
	 */
	public ArrayList<AnimFrame> parseAnimFrame(String jsonfile) {
		AssetManager aManager = context.getAssets(); 
		ArrayList<AnimFrame> list = new ArrayList<AnimFrame>();
		try {
            InputStream is = aManager.open(jsonfile);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String result = new String(buffer, "utf-8");   
    	    is.close();
    	    try {
    	    	JSONObject jsonObject = new JSONObject(result);
    	    	JSONArray jsonArray = jsonObject.getJSONArray("frames");
    	    	for (int i = 0; i < jsonArray.length(); i++) {
    	    		JSONObject childObject = jsonArray.getJSONObject(i);
    	    		JSONObject childFrameObject = childObject.getJSONObject("frame");
    	    		boolean rotate = childObject.getBoolean("rotated");
    	    		if(childFrameObject!=null){
        	    		 AnimFrame anim = new AnimFrame();
	        	       	 int x = childFrameObject.getInt("x");
	        	       	 int y = childFrameObject.getInt("y");
	        	       	 int w = childFrameObject.getInt("w");
	        	       	 int h = childFrameObject.getInt("h");
	        	       	 anim.setFrameRect(new Rect(x,y,x+w,y+h));
	        	       	 anim.setRotated(rotate);
	        	       	 anim.setWidth(w);
	        	       	 anim.setHeight(h);
	        	       	 list.add(anim);
    	    		}
    	    		
    	    	}
    	    	
    	    } catch (JSONException e) {
    	    	  e.printStackTrace();
    	    }
		 }catch (IOException e) {
		        e.printStackTrace();
		 }
		if(list.size()>0) return list;
		else 	return null;
		      
	}

	/**
	 * Keeps only frames whose filename starts with key (indexOf returns 0), in file order. For
	 * example, key "run" matches "run_01" but not "bigrun". An empty key matches every frame, and
	 * a null key throws NullPointerException, which is not caught here.
	 */
	public ArrayList<AnimFrame> parseAnimLocalFrame(String jsonfile,String key) {
		AssetManager aManager = context.getAssets(); 
		ArrayList<AnimFrame> list = new ArrayList<AnimFrame>();
		try {
            InputStream is = aManager.open(jsonfile);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String result = new String(buffer, "utf-8");   
    	    is.close();
    	    try {
    	    	JSONObject jsonObject = new JSONObject(result);
    	    	JSONArray jsonArray = jsonObject.getJSONArray("frames");
    	    	for (int i = 0; i < jsonArray.length(); i++) {
    	    		JSONObject childObject = jsonArray.getJSONObject(i);
    	    		JSONObject childFrameObject = childObject.getJSONObject("frame");
    	    		// The filename is read before the match test, so an entry without "filename"
    	    		// stops parsing even when it would not match.
    	    		String filename = childObject.getString("filename");
    	    		int inx = filename.indexOf(key);
    	    		if(inx==0){
	    	    		// "rotated" is checked only for matching entries, so non-matching entries
	    	    		// may omit it.
	    	    		boolean rotate = childObject.getBoolean("rotated");
	    	    		if(childFrameObject!=null){
	        	    		 AnimFrame anim = new AnimFrame();
		        	       	 int x = childFrameObject.getInt("x");
		        	       	 int y = childFrameObject.getInt("y");
		        	       	 int w = childFrameObject.getInt("w");
		        	       	 int h = childFrameObject.getInt("h");
		        	       	 anim.setFrameRect(new Rect(x,y,x+w,y+h));
		        	       	 anim.setRotated(rotate);
		        	       	 anim.setWidth(w);
		        	       	 anim.setHeight(h);
		        	       	 list.add(anim);
	    	    		}
    	    		}
    	    	}
    	    	
    	    } catch (JSONException e) {
    	    	  e.printStackTrace();
    	    }
		 }catch (IOException e) {
		        e.printStackTrace();
		 }
		if(list.size()>0) return list;
		else 	return null;
		      
	}
}
