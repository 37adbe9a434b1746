// Stand-in for the Braze (Appboy) Android SDK, which no registry serves: only the members this app calls.
package com.appboy.models.outgoing

import org.json.JSONObject

class AppboyProperties(val properties: JSONObject)
