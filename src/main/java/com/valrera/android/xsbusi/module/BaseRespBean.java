package com.valrera.android.xsbusi.module;

/**
 * The frame of every server answer: {"code":0,"msg":"…","data":{…}}.
 */
public class BaseRespBean {
    public int code;
    public String msg;
}
