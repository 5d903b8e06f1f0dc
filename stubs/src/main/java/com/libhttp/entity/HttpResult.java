// Stand-in for the vendor's cloud client library: the base of every cloud reply. error_code "0" is
// success.
package com.libhttp.entity;

import java.io.Serializable;

public class HttpResult implements Serializable {

    private String error_code;

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }
}
