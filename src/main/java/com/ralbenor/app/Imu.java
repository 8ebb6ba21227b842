/*
 * Records the phone's accelerometer to phone_imu.csv in a given directory, pairing each sample
 * with the latest gyroscope reading. start opens the file, writes the header and registers both
 * sensors at the fastest rate. Gyroscope events only refresh a three-value cache, and each
 * accelerometer event writes one row. stop unregisters, closes the file and returns the row count.
 */
package com.ralbenor.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/** 폰 자체 IMU를 phone_imu.csv 로 저장 (start~stop 사이, 최고 빈도). */
final class Imu implements SensorEventListener {

    private final SensorManager sm;
    private BufferedWriter w;
    private long rows;
    /**
     * Stays zero until the first gyroscope event, so earlier rows carry zero rates.
     */
    private final float[] gyro = new float[3];

    Imu(Context c) {
        sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    }

    void start(File dir) throws Exception {
        w = new BufferedWriter(new FileWriter(new File(dir, "phone_imu.csv")));
        w.write("t_ns,ax,ay,az,gx,gy,gz\n");
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyr = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // A missing sensor is skipped silently. Without an accelerometer, no rows are written.
        if (gyr != null) sm.registerListener(this, gyr, SensorManager.SENSOR_DELAY_FASTEST);
        if (acc != null) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            System.arraycopy(e.values, 0, gyro, 0, 3);
            return;
        }
        try {      // 가속도 이벤트가 행을 만들고, 마지막 자이로 값을 함께 적는다
            // t_ns is the event timestamp in nanoseconds. A failed write is swallowed and not
            // counted.
            w.write(String.format(Locale.US, "%d,%.5f,%.5f,%.5f,%.5f,%.5f,%.5f\n",
                    e.timestamp, e.values[0], e.values[1], e.values[2],
                    gyro[0], gyro[1], gyro[2]));
            rows++;
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {
    }

    synchronized long stop() {
        sm.unregisterListener(this);
        try {
            w.close();
        } catch (Exception ignored) {
        }
        return rows;
    }
}
