package com.landaRen.support.utils;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The type of a JSON object read as a map.
 */
public class GsonTypeToken extends TypeToken<Map<String, Object>> {
}
