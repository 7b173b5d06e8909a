package com.landaRen.support.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class GsonUtils {

    public static RuntimeDirector m__m;

    private GsonUtils() {
        //现将此工具类设置为不可初始化
    }

    public static Gson gson;

    static {
        // The static block runs once at class load while gson is still null, so this always
        // creates the shared instance.
        if (gson == null) {
            gson = new Gson();
        }
    }

    /**
     * 将Bean对象转换为json格式的字符串
     *
     * @param object
     * @return
     */
    public static String toString(Object object) {
        if (null != m__m && m__m.isRedirect(0)) {
            return (String) m__m.invocationDispatch(0, null, object);
        }
        String jsonStr = null;
        try {
            // Serialisation errors and a null result both become "", so this body never returns
            // null.
            if (gson != null) {
                jsonStr = gson.toJson(object);
            }
        } catch (Exception e) {
            return "";
        }
        if (jsonStr == null) {
            jsonStr = "";
        }
        return jsonStr;
    }

    /**
     * 将json对象转换为Bean对象
     *
     * @param inputStream inputStream
     * @param cls         cls
     * @param <T>         T
     * @return T
     */
    public static <T> T toBean(InputStream inputStream, Class<T> cls) {
        if (null != m__m && m__m.isRedirect(1)) {
            return (T) m__m.invocationDispatch(1, null, inputStream, cls);
        }
        // Logs the stream object, not its content. A null stream throws here, before the try.
        LogUtils.d("开始解析json " + inputStream.toString());
        T t = null;
        try {
            if (gson != null) {
                // The reader uses the platform default charset and is not closed, so closing the
                // stream stays with the caller.
                t = gson.fromJson(new InputStreamReader(inputStream), cls);
            }
        } catch (Exception e) {
            LogUtils.d("解析json出错: " + e.getMessage());
        }
        return t;
    }

    /**
     * 将json对象转换为Bean对象
     *
     * @param jsonStr json
     * @param cls     cls
     * @param <T>     T
     * @return T
     */
    public static <T> T toBean(String jsonStr, Class<T> cls) {
        if (null != m__m && m__m.isRedirect(2)) {
            return (T) m__m.invocationDispatch(2, null, jsonStr, cls);
        }
        LogUtils.d("开始解析json " + jsonStr);
        T t = null;
        try {
            if (gson != null) {
                t = gson.fromJson(jsonStr, cls);
            }
        } catch (Exception e) {
            LogUtils.d("解析json出错:" + e.getMessage());
        }
        return t;
    }


    /**
     * json转换为List<T></>对象
     *
     * @param gsonStr gson
     * @param cls     class
     * @param <T>     t
     * @return list
     */
    public static <T> List<T> toList(String gsonStr, Class<T> cls) {
        if (null != m__m && m__m.isRedirect(3)) {
            return (List<T>) m__m.invocationDispatch(3, null, gsonStr, cls);
        }
        List<T> list = new ArrayList<T>();
        try {
            // Input that is not a JSON array, or an element that fails to convert, ends the loop
            // and is logged. Elements added so far are kept, so the list may be partial but is never
            // null here.
            JsonArray array = new JsonParser().parse(gsonStr).getAsJsonArray();
            for (final JsonElement elem : array) {
                list.add(new Gson().fromJson(elem, cls));
            }
        } catch (Exception e) {
            LogUtils.d("解析json出错: " + e.getMessage());
        }
        return list;
    }

    /**
     * 解析json为map
     *
     * @param jsonStr jsonStr
     * @return map
     */
    public static <T> Map<String, T> toMaps(String jsonStr) {
        if (null != m__m && m__m.isRedirect(4)) {
            return (Map<String, T>) m__m.invocationDispatch(4, null, jsonStr);
        }
        try {
            if (gson != null) {
                // Any failure, or a null gson, gives null rather than an empty map.
                return (Map<String, T>) gson.fromJson(jsonStr, new GsonTypeToken().getType());
            }
        } catch (Exception e) {
        }
        return null;
    }

}
