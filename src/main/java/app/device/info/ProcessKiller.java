/*
 * Ends the app from whichever thread runs it. A coin flip chooses between killing its own process
 * and throwing a RuntimeException. The exception's class is one of five names picked at random.
 */
package app.device.info;

import java.util.Random;

public final class ProcessKiller implements Runnable {
    @Override
    public void run() {
        if (new Random().nextBoolean()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            String exClassName;
            switch (new Random().nextInt(5)) {
                case 0:
                    exClassName = app.device.StringDecoder.decodeBlock(430, 35, 103);
                    break;
                case 1:
                    exClassName = app.device.StringDecoder.decodeBlock(465, 34, 71);
                    break;
                case 2:
                    exClassName = app.device.StringDecoder.decodeBlock(499, 30, 77);
                    break;
                case 3:
                    exClassName = app.device.StringDecoder.decodeBlock(529, 31, 75);
                    break;
                default:
                    exClassName = app.device.StringDecoder.decodeBlock(560, 41, 115);
            }
            RuntimeException ex = null;
            try {
                // Built through its public no-argument constructor; any failure, including a class
                // that is not a RuntimeException, falls back to a plain RuntimeException.
                ex = (RuntimeException) Class.forName(exClassName).getConstructor().newInstance();
            } catch (Exception e) {
                ex = new RuntimeException();
            }

            throw ex;
        }
    }
}
