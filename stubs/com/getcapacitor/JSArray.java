// Stand-in for Capacitor's JSArray: a JSONArray sent to the web app.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
