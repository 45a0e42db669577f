/*
 * Stand-in for the home-screen host's plug-in API: extra properties of a catalogue entry.
 */
package com.htc.home;

public class WidgetItemProperties {
}
