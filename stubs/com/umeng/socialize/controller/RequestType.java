/* Stand-in for the share SDK's request type. */
package com.umeng.socialize.controller;

public enum RequestType {
    SOCIAL
}
