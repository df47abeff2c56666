/*
 * Event for a click on a button, built from the parent's message fields plus the button id, label
 * and data. It is serialized by writing the parent's block first, then a version number and the
 * three button fields; readExternal reads them back in that same order.
 */
package com.melvarel.sdk;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Event reporting a click on a button of a push or an in-app message.
 */
class SMEventButtonClick extends SMEventAction {
    static final long serialVersionUID = 1L;
    /**
     * This field hides the parent's; it is written after the parent's block.
     */
    double smVersion = 4.5;

    String BtnID;
    String BtnLabel;
    Hashtable<String, String> BtnData;

    public SMEventButtonClick() {
        super();
        Action = SMEventActionEnum.ClickButton;
    }

    /**
     * pushId, type and data go to the parent. Action is assigned after super, so ClickButton is
     * the value left.
     */
    SMEventButtonClick(String btnId, String btnLabel, String pushId, BaseMessage.LogicalType type, Hashtable<String, String> data, Hashtable<String, String> btnData) {
        super(pushId, type, data);
        Action = SMEventActionEnum.ClickButton;
        BtnID = btnId;
        BtnLabel = btnLabel;
        BtnData = btnData;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        try {
            // Each readObject must match a writeObject of writeExternal, in order, or every later
            // field is read wrongly.
            double version = (Double) in.readObject();
            BtnID = (String) in.readObject();
            BtnLabel = (String) in.readObject();
            BtnData = (Hashtable<String, String>) in.readObject();
        } catch (Exception ex) {
            SMLog.e("SM_SDK", "Error while deserializing button click event", ex);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The version is written before the button fields, mirroring readExternal.
        out.writeObject(smVersion);
        out.writeObject(BtnID);
        out.writeObject(BtnLabel);
        out.writeObject(BtnData);
    }
}
