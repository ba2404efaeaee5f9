package com.norvomex.main.basiclibrary;

/**
 * 内购类型
 */
public class HonorProductType {

    //消耗型
    public static final int CONSUME = 0;
    //非消耗型
    public static final int PERMANENT = 1;
    //订阅类型
    public static final int SUBSCRIPTION = 2;
}
