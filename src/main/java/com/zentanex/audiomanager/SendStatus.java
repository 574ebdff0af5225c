package com.zentanex.audiomanager;

/*
    Put the response to Sent command in this object

 */
class SendStatus {
    /**
     * stat holds the controlTransfer result, a byte count or negative on failure; retCode is byte
     * 5 of the reply.
     */
    int   stat = 0 ;
    int   retCode = 0;
    byte  buffer[];
}
