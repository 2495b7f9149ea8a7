/*
 * Contract for types that serialise themselves into a JSONObject.
 */
package com.mm.radar;

import org.json.JSONObject;

/**
 * Json接口
 */

interface IJson {
    JSONObject toJson();
}
