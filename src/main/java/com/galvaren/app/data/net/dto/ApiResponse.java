/*
 * Generic envelope pairing a success flag, a payload of type T, and error text.
 */
package com.galvaren.app.data.net.dto;

public class ApiResponse<T> {
    public boolean ok;
    public T data;
    public String error;
}
