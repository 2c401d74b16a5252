package com.baidu.navisdk.model.datastruct;

/** Stand-in for the navigation SDK's sensor sample. */
public class SensorData {
}
