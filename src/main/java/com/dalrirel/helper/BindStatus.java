/*
 * Mutable holder for a binding result: a code that is -1 and a masked phone string that is null
 * until set.
 */
package com.dalrirel.helper;

public class BindStatus  {
    private int code=-1 ;
    private String maskPhone =null;
    public String getMaskPhone() {
        return maskPhone;
    }

    public void setMaskPhone(String maskPhone) {
        this.maskPhone = maskPhone;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
