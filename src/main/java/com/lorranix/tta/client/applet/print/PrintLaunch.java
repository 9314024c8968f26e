/*
 * LaunchRequest subtype that adds no members and behaves exactly like LaunchRequest.
 */
package com.lorranix.tta.client.applet.print;

public class PrintLaunch extends LaunchRequest {
}
