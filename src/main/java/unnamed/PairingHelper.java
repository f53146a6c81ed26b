/*
 * Answers a Bluetooth pairing request without user input: parsePairingRequest uses reflection to
 * set the given PIN, start bonding and cancel the pairing prompt on the requesting device, then
 * reports the outcome with the device in a PairingResult.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public final class PairingHelper {   
    /**
     * Looks up setPin(byte[]) declared on the device's runtime class and calls it with the PIN's
     * bytes in the platform default charset; any exception is printed and reported as false.
     */
    private static boolean setPin(Class btClass, BluetoothDevice device, String pin) throws Exception {
        boolean isSuccess = false;
        String BLUETOOTH_PIN = pin; 
        try {
            Method method = btClass.getDeclaredMethod("setPin", byte[].class);
            isSuccess = (Boolean) method.invoke(device, BLUETOOTH_PIN.getBytes());
            return isSuccess;
        }catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
     }

    /**
     * An inner class, so instances exist only through a PairingHelper; device is null when the
     * intent was not a pairing request.
     */
    public final class PairingResult {
        private boolean success;
        private BluetoothDevice device;

        public PairingResult(boolean isSuccess, BluetoothDevice device) {
            this.success = isSuccess;
            this.device = device;
        }

        public final boolean isSuccess() {
            return success;
        }

        public final BluetoothDevice getDevice() {
            return device;
        }
    }

    public final PairingResult parsePairingRequest(Context context, Intent intent, String pin) {
        
        if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
            boolean isSuccess = false;
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  

            try{
                // Success needs both setPin and createBond to return true; the
                // cancelPairingUserInput result is ignored, and any reflective failure falls
                // through to a failed result that still carries the device.
                boolean isSuccessPin = this.setPin(device.getClass(),device, pin);

                Method createBondMethod = device.getClass().getMethod("createBond");
                boolean isSuccessBond = (Boolean) createBondMethod.invoke(device);

                Method cancelPairingUserInput = device.getClass().getMethod("cancelPairingUserInput");
                boolean cancelSuccess = (Boolean) cancelPairingUserInput.invoke(device);

                if (isSuccessPin && isSuccessBond) {
                     return new PairingResult(true, device);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }


           
            return new PairingResult(false, device);
        }      
        // Any other intent action gives a failed result with no device.
        return new PairingResult(false, null);
    }

}
