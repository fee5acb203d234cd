/*
 * Turns resource names into ids with Resources.getIdentifier, searching only the context's own
 * package. Each resource type has a pair of methods, one taking a Context and one without. Most
 * return only the int id, which is 0 when no resource of that name and type exists. str, drawable
 * and dimen go on to load the value, and find looks the view up in a view or dialog.
 */
package com.dalvomex.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalvomex.DalvoMex;

/**
 * Looks up resource ids by name inside the context's own package. Overloads without a Context use
 * DalvoMex.getApplicationContext().
 */
public class ResourcesUtils {
    /**
     * type is the resource type name, such as "id" or "string"; getIdentifier returns 0 when the
     * name is not found.
     */
    private static int res(Context context, String type, String anyId) {
        Resources resources = context.getResources();
        return resources.getIdentifier(anyId, type, context.getPackageName());
    }

    /**********************patternId*********************/

    public static View find(View parentView, String anyId) {
        // The id is resolved against the application context's package, and the search then covers
        // parentView and its children; findViewById gives null if no view has that id.
        return parentView.findViewById(id(anyId));
    }

    public static View find(Dialog dialog, String anyId) {
        return dialog.findViewById(id(anyId));
    }

    /**********************id*********************/

    public static int id(Context context, String anyId) {
        return res(context, "id", anyId);
    }

    public static int id(String anyId) {
        return id(DalvoMex.getApplicationContext(), anyId);
    }

    /**********************str*********************/

    public static String str(Context context, String anyId) {
        // An unknown name gives id 0, which makes getString throw Resources.NotFoundException.
        return context.getString(res(context, "string", anyId));
    }

    /**
     * Returns only the id, 0 if unknown, for callers that need the id rather than the text.
     */
    public static int strId(String anyId) {
        return res(DalvoMex.getApplicationContext(), "string", anyId);
    }

    public static String str(String anyId) {
        return str(DalvoMex.getApplicationContext(), anyId);
    }

    /**********************layout*********************/

    public static int  layout(Context context, String anyId) {
        return res(context, "layout", anyId);
    }

    public static int layout(String anyId) {
        return layout(DalvoMex.getApplicationContext(), anyId);
    }

    /**********************drawable*********************/

    public static Drawable drawable(Context context, String anyId) {
        Resources resources = context.getResources();
        // As with str, an unknown name passes 0 and getDrawable throws
        // Resources.NotFoundException.
        return resources.getDrawable(res(context, "drawable", anyId));
    }

    public static Drawable drawable(String anyId) {
        return drawable(DalvoMex.getApplicationContext(), anyId);
    }

    /**********************dimen*********************/

    public static int dimen(String anyId) {
        return dimen(DalvoMex.getApplicationContext(), anyId);
    }

    public static int dimen(Context context, String anyId) {
        // getDimensionPixelSize converts to whole pixels; for example 1.5dp on a density-2 screen
        // gives 3.
        return context.getResources().getDimensionPixelSize(res(context, "dimen", anyId));
    }

    /**********************color*********************/

    public static int color(Context context, String anyId) {
        // Returns the resource id, not an ARGB color value; callers still need Resources to read
        // the color.
        return res(context, "color", anyId);
    }

    public static int color(String anyId) {
        return color(DalvoMex.getApplicationContext(), anyId);
    }

    /**********************attr*********************/

    public static int attr(Context context, String anyId) {
        // Also only an id; reading the attribute's value needs a theme or styled attributes.
        return res(context, "attr", anyId);
    }

    public static int attr(String anyId) {
        return attr(DalvoMex.getApplicationContext(), anyId);
    }

    /**********************anim*********************/

    public static int anim(Context context, String anyId) {
        return res(context, "anim", anyId);
    }

    public static int anim(String anyId) {
        // Calls res directly instead of going through the Context overload, which gives the same
        // id.
        return res(DalvoMex.getApplicationContext(), "anim", anyId);
    }

    /**********************array*********************/

    public static int array(Context context, String anyId) {
        return res(context, "array", anyId);
    }

    public static int array(String anyId) {
        return res(DalvoMex.getApplicationContext(), "array", anyId);
    }

    /**********************menu*********************/

    public static int menu(Context context, String anyId) {
        return res(context, "menu", anyId);
    }

    public static int menu(String anyId) {
        return res(DalvoMex.getApplicationContext(), "menu", anyId);
    }


}
