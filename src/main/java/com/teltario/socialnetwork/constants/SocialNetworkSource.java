/*
 * Reads four device properties through reflection on the Android `SystemProperties` class when the
 * class loads. It then picks which social network sources to switch off for this device. Each
 * source is a one-bit integer code whose name sits at the same index in a parallel string array.
 * `getSourceString` and `isSourceSupport` accept only single-bit codes. `isSourceSupport` also
 * consults the disabled list chosen at load time.
 */
package com.teltario.socialnetwork.constants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This is the class contains the source constants and names of each
 * social network account.
 *
 */
public class SocialNetworkSource {
	/**
	 * The first static block fills these four from system properties; if reflection throws, the
	 * exception is printed and the field stays null, which the selection block below tolerates
	 * through its null checks.
	 */
	public static String DEVICE_SKU;
	public static String DEVICE_PRODUCT;
	public static String DEVICE_OEM_REGION;
	public static String DEVICE_CARRIER;

	static {
		Class<?> cls = null;
		Method m = null;

		// Each property is read in its own try block, so a failure on one property does not stop
		// the others from being attempted.
		try {
			cls = Class.forName("android.os.SystemProperties");
			if (cls != null) {
				m = cls.getDeclaredMethod("get", new Class[] { String.class });
				if (m != null) {
					DEVICE_SKU = (String) m.invoke(null, new String("ro.build.asus.sku"));
				} else {
					DEVICE_SKU = "";
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		try {
			cls = Class.forName("android.os.SystemProperties");
			if (cls != null) {
				m = cls.getDeclaredMethod("get", new Class[] { String.class });
				if (m != null) {
					DEVICE_PRODUCT = (String) m.invoke(null, new String("ro.product.name"));
				} else {
					DEVICE_PRODUCT = "";
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		try {
			cls = Class.forName("android.os.SystemProperties");
			if (cls != null) {
				m = cls.getDeclaredMethod("get", new Class[] { String.class });
				if (m != null) {
					DEVICE_OEM_REGION = (String) m.invoke(null,
							new String("ro.build.asus.oem.region"));
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		try {
			cls = Class.forName("android.os.SystemProperties");
			if (cls != null) {
				m = cls.getDeclaredMethod("get", new Class[] { String.class });
				if (m != null) {
					DEVICE_CARRIER = (String) m.invoke(null, new String("ro.carrier"));
				} else {
					DEVICE_CARRIER = "";
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each code is a single bit, so `checkInputMaskIsSingle` accepts it; the order must match
	 * `SOURCE_STRING_ARRAY`, because `getSourceString` uses the same index into both arrays.
	 */
	public final static int[] SOURCE_ARRAY = {
		1,   // Facebook
		2,   // Flickr
		4,   // Plurk
		16,  // Twitter
		32,  // SinaWeibo
		64,  // TencentWeibo
		128, // Picasa
		256  // Linkedin
	};

	public final static String[] SOURCE_STRING_ARRAY = {
		"Facebook",
		"Flickr",
		"Plurk",
		"Twitter",
		"SinaWeibo",
		"TencentWeibo",
		"Picasa",
		"Linkedin"
	};

	/**
	 * Holds every code in `SOURCE_ARRAY`, so `isSourceSupport` returns false for all sources on
	 * devices mapped to this list.
	 */
	private static final int[] SKU_CN_DISABLE = {
		1,
		2,
		4,
		16,
		32,
		64,
		128,
		256
	};

	private static final int[] SKU_JP_DISABLE = {
		64,
		32
	};

	private static final int[] SKU_ATT_DISABLE = {
		4,
		32,
		64
	};

	/**
	 * Assigned once by the static block below and never left null after class initialization,
	 * since the fallback is an empty array.
	 */
	public static int[] SKU_DISABLE_SOURCES = null;

	static {
		// Java runs static initializers in textual order, so this block sees the properties read
		// above and the three lists already built; moved above them, it would point this field at
		// null. Matches are tried in a fixed order: SKU, then product prefix, then carrier, then
		// OEM region. For example, a SKU of "att" uppercases to ATT and selects the ATT list even
		// when the product name starts with CN.
		if (DEVICE_SKU != null && DEVICE_SKU.toUpperCase().equals("CN")) {
			SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
		} else if (DEVICE_SKU != null && DEVICE_SKU.toUpperCase().equals("CUCC")) {
			SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
		} else if (DEVICE_SKU != null && DEVICE_SKU.toUpperCase().equals("KF")) {
			SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
		} else if (DEVICE_SKU != null && DEVICE_SKU.toUpperCase().equals("ATT")) {
			SKU_DISABLE_SOURCES = SKU_ATT_DISABLE;
		} else if (DEVICE_PRODUCT != null && DEVICE_PRODUCT.toUpperCase().startsWith("CN")) {
			SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
		} else if (DEVICE_PRODUCT != null && DEVICE_PRODUCT.toUpperCase().startsWith("IQY")) {
			SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
		} else if (DEVICE_CARRIER != null && DEVICE_CARRIER.toUpperCase().equals("KDDI")) {
			SKU_DISABLE_SOURCES = SKU_JP_DISABLE;
		} else if (DEVICE_OEM_REGION != null && DEVICE_OEM_REGION.toUpperCase().startsWith("CN")) {
			SKU_DISABLE_SOURCES = SKU_CN_DISABLE;
		} else {
			// No source is disabled for other SKUs
			SKU_DISABLE_SOURCES = new int[0];
		}
	}

	/**
	 * Equals 8, the length of `SOURCE_ARRAY`.
	 */
	public final static int COUNT = SOURCE_ARRAY.length;


	/**
	 * Returns the name at the index of the matching code, so 16 yields the fourth name; a
	 * multi-bit value such as 3, or a single bit that is not listed such as 8, yields "Unknown".
	 */
	public static String getSourceString(int source) {
		if (!checkInputMaskIsSingle(source)) return "Unknown";

		for (int i=0; i<SOURCE_ARRAY.length; i++) {
			if ((SOURCE_ARRAY[i] & source) == SOURCE_ARRAY[i]) {
				return SOURCE_STRING_ARRAY[i];
			}
		}
		return "Unknown";
	}

	/**
	 * Counts set bits by shifting right until the value reaches zero: 16 has one bit and gives
	 * true, 5 has two bits and gives false, and 0 or any negative input skips the loop and gives
	 * false.
	 */
	public static boolean checkInputMaskIsSingle(int input) {
		int oneCount = 0;
		while (input > 0) {
			if ((input & 1) == 1) {
				oneCount++;
			}
			input = input >> 1;
		}
		return (oneCount == 1)? true: false;
	}

	/**
	 * A code is supported only if it is a single bit, is absent from `SKU_DISABLE_SOURCES` and is
	 * present in `SOURCE_ARRAY`; with the ATT list, 16 returns true, 4 returns false, and 8 fails
	 * the last loop.
	 */
	public static boolean isSourceSupport(int source) {
		if (!checkInputMaskIsSingle(source)) return false;

		for (int dis : SKU_DISABLE_SOURCES) {
			if (source == dis) {
				// this SKU does not enable this source
				return false;
			}
		}

		// check if source supported
		for(int en : SOURCE_ARRAY) {
			if (source == en)
				return true;
		}

		return false;
	}
}
