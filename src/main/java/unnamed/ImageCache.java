package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Image cache.
 */
public final class ImageCache {

	/**
	 * Saves an image based on the specified source string.
	 *
	 * @param		source Source string
	 * @param		name Image name
	 * @param		image Image to save
	 */
	public static void saveImage(final String source, final String name, final Image image) {

		// Without a name the image could never be matched by loadImage, so it is not stored.
		if (name == null)
			return;

		// Prepare image data
		int height = image.getHeight();
		int width = image.getWidth();
		int[] rgb = new int[width * height];

		// Open cached image record store
		RecordStore store = null;
        try {
			image.getRGB(rgb, 0, width, 0, 0, width, height);
			store = RecordStore.openRecordStore(source, true);

			// Create image header
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(
					byteArrayOutputStream);
			// The record layout is: UTF name, int width, int height, long save time in
			// milliseconds, int pixel count, then one ARGB int per pixel. A 32x32 image therefore
			// adds 4096 bytes of pixel data after the header. loadImage and deleteOlderThan read
			// the fields in this same order.
			dataOut.writeUTF(name);
			dataOut.writeInt(width);
			dataOut.writeInt(height);
			dataOut.writeLong(System.currentTimeMillis());
			dataOut.writeInt(rgb.length);

			// Write entire image data
			for (int i = 0; i < rgb.length; ++i)
				dataOut.writeInt(rgb[i]);
			dataOut.flush();
			dataOut.close();

			// Create new record
			byte[] data = byteArrayOutputStream.toByteArray();
			// Every save appends a new record. Earlier records with the same name are not
			// replaced.
			store.addRecord(data, 0, data.length);

		} catch (final Exception e) {
		} finally {

			// Close record store
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (final Exception e) {
			}

		}
	}

	/**
	 * Loads an image based on the specified source string.
	 *
	 * @param		source Source string
	 * @param		name Image name
	 * @return		Image, or null if not found
	 */
	public static Image loadImage(final String source, final String name) {

		// Open cached image record store
		RecordStore store = null;
		Image image = null;
		long newest = Long.MIN_VALUE;
        try {
			store = RecordStore.openRecordStore(source, true);

			// Enumerate through records
			RecordEnumeration records = store.enumerateRecords(
					null, null, false);
			int numRecords = records.numRecords();
			for (int i = 0; i < numRecords; ++i) {

				// Read image context
				int id = records.nextRecordId();
				byte[] data = store.getRecord(id);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
						data);
                DataInputStream dataIn = new DataInputStream(byteArrayInputStream);

                // Read header information
				String imageName = dataIn.readUTF();
				// Every record is read, and of the matching ones the newest save wins (the later
				// in the enumeration order on equal times), whatever order the store gives.
				if (imageName.equals(name)) {

					// Read image header
					int width = dataIn.readInt();
					int height = dataIn.readInt();
                    long timestamp = dataIn.readLong();
					int rgbLength = dataIn.readInt();
					if (timestamp < newest)
						continue;
					newest = timestamp;

					// Read in RGB data
					int[] rgb = new int[width * height];
					for (int j = 0; j < rgbLength; ++j)
						rgb[j] = dataIn.readInt();
					image = Image.createRGBImage(rgb, width, height, true);

					dataIn.close();
					byteArrayInputStream.close();
               	}
			}
			records.destroy();
		} catch (final InvalidRecordIDException e) {
		} catch (final Exception e) {
		} finally {

			// Close record store
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (final Exception e) {
			}

		}

		return image;
	}

	/**
	 * Deletes all entries older than the specified number of seconds from
	 * the cache for the specified source string.
	 *
	 * @param		source Source string
	 * @param		seconds Number of seconds
	 * @return		Number of records deleted
	 */
	public static int deleteOlderThan(final String source, final int seconds) {

		// Open cached image record store
		RecordStore store = null;
        int deleted = 0;
        try {
			store = RecordStore.openRecordStore(source, true);

			// Enumerate through records
			RecordEnumeration records = store.enumerateRecords(
					null, null, false);
			int numRecords = records.numRecords();
			for (int i = 0; i < numRecords; ++i) {

				// Read image context
				int id = records.nextRecordId();
				byte[] data = store.getRecord(id);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
						data);
                DataInputStream dataIn = new DataInputStream(byteArrayInputStream);

				// Read header information
				dataIn.readUTF();
				dataIn.readInt();
				dataIn.readInt();
                long timestamp = dataIn.readLong();
                long currentTime = System.currentTimeMillis();

				// Compare file age with current time
                long deltaTime = currentTime - timestamp;
				// Age is counted in whole seconds and must be strictly greater than the limit.
				if (deltaTime / 1000 > seconds) {

					// Delete image record
					store.deleteRecord(id);
					++deleted;
				}
			}
			records.destroy();
		} catch (final InvalidRecordIDException e) {
		} catch (final Exception e) {
		} finally {

			// Close record store
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (final Exception e) {
			}

		}

		// Return number of records deleted
		return deleted;
	}
}
