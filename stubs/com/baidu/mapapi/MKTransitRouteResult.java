/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. It keeps
 * only the members this app calls; location comes from Android's LocationManager and reverse
 * geocoding from Android's Geocoder.
 */
package com.baidu.mapapi;

/** A search answer that this app never asks for. */
public class MKTransitRouteResult {
}
