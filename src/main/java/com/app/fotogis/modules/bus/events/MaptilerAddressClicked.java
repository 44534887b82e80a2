/*
 * Wraps one MaptilerResult.SingleResult in a final field and exposes it through getAddress, which
 * is declared above the field.
 */
package com.app.fotogis.modules.bus.events;

import com.app.fotogis.model.MaptilerResult;

public class MaptilerAddressClicked {
    public MaptilerResult.SingleResult getAddress() {
        return address;
    }

    private final MaptilerResult.SingleResult address;

    public MaptilerAddressClicked(MaptilerResult.SingleResult address){
        this.address = address;
    }
}
