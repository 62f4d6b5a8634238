/*
 * Outcome of a withdrawal: the code is kept as a string, so -1 becomes "-1", together with a
 * message and a refresh flag.
 */
package com.valrera.android.xsbusi.gamemodule;

public class WithdrawResult {
    public String code;
    public String msg;
    public boolean refresh;

    public WithdrawResult(int code, String msg, boolean refresh) {
        this.code = String.valueOf(code);
        this.msg = msg;
        this.refresh = refresh;
    }
}
