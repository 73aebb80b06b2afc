/*
 * Looks up Android resource IDs at run time by type and name, in the package of the given context,
 * using Resources.getIdentifier. The typed helpers each pass a fixed type string to getId.
 * Styleable values are read by reflection from the app's R$styleable class instead. getIdentifier
 * returns 0 when no resource matches.
 */
package jp.cyriria.sdkcore.utilities;

import android.content.Context;
import android.content.res.Resources;

public class DynR {


	/**
	 * The lookup always uses context.getPackageName(), so resources from other packages are never
	 * found here.
	 */
	public static int getId(Context context, String type, String name){

		String packageName = context.getPackageName();
		Resources res = context.getResources();
		return res.getIdentifier(name, type, packageName);
    }
	
	/**
	 * The name must resolve to an integer-array resource. A failed lookup gives id 0, and
	 * getIntArray then throws Resources.NotFoundException.
	 */
	public static int[] getIds(Context context, String type, String name){

		String packageName = context.getPackageName();
		Resources res = context.getResources();
		int id = res.getIdentifier(name, type, packageName);
		return res.getIntArray(id);
    }	

    public static int attr(Context context, String name){
      return getId(context, "attr", name);
    }

    public static int bool(Context context, String name){
      return getId(context, "bool", name);
    }

    public static int color(Context context, String name){
      return getId(context, "color", name);
    }

    /**
     * This gives the same result as dimen.
     */
    public static int dim(Context context, String name){
      return getId(context, "dimen", name);
    }

    public static int dimen(Context context, String name){
      return getId(context, "dimen", name);
    }

    public static int id(Context context, String name){
      return getId(context, "id", name);
    }

    public static int string(Context context, String name){
 
      return getId(context, "string", name);
    }

    public static int layout(Context context, String name){
      return getId(context, "layout", name);
    }

    /**
     * A single attribute index is stored as an int field. A missing or non-Integer field gives 0,
     * which is the same value as a real index 0.
     */
    public static int styleable(Context context, String name){
      Object value = styleableField(context, name);
      return value instanceof Integer ? (Integer) value : 0;
    }
    
    /**
     * Returns the int[] of a declare-styleable group, or null when the field is missing.
     */
    public static int[] styleables(Context context, String name){
        return (int[]) styleableField(context, name);
    }

    /**
     * Styleables are no runtime resources: they are read from the app's R class, null when missing.
     */
    private static Object styleableField(Context context, String name){
        try {
            // R$styleable is the binary name of the nested class, and its fields are static, so
            // get takes null.
            return Class.forName(context.getPackageName() + ".R$styleable").getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static int drawable(Context context, String name){
        return getId(context, "drawable", name);
    }

    public static int style(Context context, String name){
        return getId(context, "style", name);
    }

    public static int anim(Context context, String name){
        return getId(context, "anim", name);
    }	

}
