/*
 * Checks PedProvider on its own: step messages (101) counted from accelerometer events fed with
 * chosen timestamps, and getSensorType, which depends on the sensors present and on the PDR
 * switch. No Fixture is used; each test makes a fresh provider and shadow sensors.
 */
package com.autonavi.indoor.pdr;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.autonavi.indoor.Fixture.Inbox;
import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.entity.PedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PedProviderTest {
	final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	final PedProvider provider = new PedProvider();

	void add(int type) {
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
	}

	/**
	 * Timestamps are given in ms and sent in ns, as sensor events carry them.
	 */
	void accelerate(long ms, float z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0, 0, z }).setTimestamp(ms * 1000000).build());
	}

	@Test
	public void aStepNeedsAFallBetweenRisesAndAQuarterSecond() throws Exception {
		add(Sensor.TYPE_ACCELEROMETER);
		provider.init(new Configuration(RuntimeEnvironment.getApplication()));
		Inbox inbox = new Inbox();
		provider.registerListener(inbox);
		// Of these ten readings, exactly three count as steps of one each; readings too close
		// together or with no fall between rises add none.
		accelerate(0, 13);
		accelerate(100, 13);
		accelerate(150, 10);
		accelerate(200, 13);
		accelerate(250, 8);
		accelerate(300, 13);
		accelerate(350, 8);
		accelerate(400, 13);
		accelerate(450, 8);
		accelerate(700, 13);
		for (int i = 0; i < 3; i++) {
			assertEquals(1, ((PedData) inbox.await(101).obj).mStep);
		}
		Thread.sleep(100);
		// The 100 ms wait shows no fourth step follows.
		assertFalse(inbox.has(101));
	}

	@Test
	public void sensorTypeNeedsAnAccelerometerAndPdrOn() {
		add(Sensor.TYPE_MAGNETIC_FIELD);
		add(Sensor.TYPE_PRESSURE);
		provider.init(new Configuration(RuntimeEnvironment.getApplication()));
		// Without an accelerometer the type is 0 even with the other sensors present.
		assertEquals(0, provider.getSensorType());
		add(Sensor.TYPE_ACCELEROMETER);
		// An accelerometer added after init still counts, so the type is read from the sensors
		// present at call time.
		assertEquals(7, provider.getSensorType());
		provider.enablePdr(false);
		// Switching PDR off brings the type back to 0.
		assertEquals(0, provider.getSensorType());
	}
}
