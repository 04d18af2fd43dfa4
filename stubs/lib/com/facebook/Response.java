// Stand-in for the Facebook Android SDK 3.x: a request's response; no server, so it carries nothing.
package com.facebook;

public class Response
{
}
