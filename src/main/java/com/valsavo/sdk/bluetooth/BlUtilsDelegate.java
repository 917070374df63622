/*
 * Callback contract: an int-returning adapter check, a byte[] handler, two int handlers and two
 * no-argument update hooks.
 */
package com.valsavo.sdk.bluetooth;

public interface BlUtilsDelegate {
        abstract int checkLeAdapter();
        public void readLeHandler(byte[] data);
        public void scanLeHandler(int value);
        public void readyLeServiceHandler(int value);
        public void rGattUpdateReceive();
        public void uGattUpdateReceive();
}
