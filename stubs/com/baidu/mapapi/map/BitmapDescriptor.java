package com.baidu.mapapi.map;

/** Stand-in for the map SDK's marker image. */
public class BitmapDescriptor {
}
