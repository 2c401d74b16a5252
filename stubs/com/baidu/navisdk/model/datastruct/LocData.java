package com.baidu.navisdk.model.datastruct;

/** Stand-in for the navigation SDK's location sample. */
public class LocData {
}
