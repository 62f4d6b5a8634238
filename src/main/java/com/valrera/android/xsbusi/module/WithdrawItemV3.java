package com.valrera.android.xsbusi.module;

/**
 * One withdrawal option. Type 1 items are limited by residue.
 */
public class WithdrawItemV3 {
    public int id;
    public int type;
    public int residue;
    public int daysUp;
    public String balance;
}
