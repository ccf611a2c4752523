/*
 * Carries the generic Map<String, Any> type for Gson parsing.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase

import com.google.gson.reflect.TypeToken

class MapTypeToken internal constructor() : TypeToken<Map<String, Any>>()
