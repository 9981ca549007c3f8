/*
 * Small helpers that convert between int arrays and raw lists and index JSON objects by an integer
 * field.
 */
package ru.zaldania.utils;

import android.util.SparseArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayUtils {
    public static int[] arrayListToInts(ArrayList i) {
        int[] ret = new int[i.size()];
        int j = 0;
        for (Object o : i) {
            // Each element must be an Integer: anything else fails the cast, and null fails
            // unboxing.
            ret[j++] = (Integer) o;
        }
        return ret;
    }

    public static ArrayList intsToArrayList(int[] i) {
        ArrayList array = new ArrayList();
        for (int j : i) array.add(j);
        return array;
    }

    public static SparseArray<JSONObject> makeMap(JSONArray arr, String keyName) {
        SparseArray<JSONObject> dest = new SparseArray<>();
        for (int i = 0; i < arr.length(); ++i) {
            try {
                JSONObject obj = (JSONObject) arr.get(i);
                // An element whose keyName is missing or not a number is logged and skipped; with
                // a repeated key the later object replaces the earlier one.
                dest.append(obj.getInt(keyName), obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dest;
    }
}
