// Stand-in for the Facebook SDK's HttpMethod: the Graph request methods that the game uses.
package com.facebook;

public enum HttpMethod {
    GET
}
