/*
 * Reads a frame resource named "/" plus resourceId. It holds a little-endian frame count, a table
 * of 2-byte offsets, a table of 2-byte sizes, then the frame bytes. The constructor reads only the
 * header from the resource stream. loadFromPackage takes the whole file through
 * gameCanvas.loadResource and keeps the frame bytes in memory. getFrameData serves frames from
 * memory once loaded, and otherwise re-reads them from the stream. Each returned buffer passes
 * through gameCanvas.xorBuffer before getImage builds an Image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet {

	public byte[] frameData;
	public boolean loaded = false;
	public int resourceId;
	public short frameCount;
	public byte[] offsets;
	public byte[] sizes;

	public SpriteSheet(int resourceId) {
		loaded = false;
		frameCount = 0;
		frameData = null;
		offsets = null;
		sizes = null;
		this.resourceId = resourceId;
		// An id of 0 or below leaves frameCount 0, so every getter returns null.
		if (this.resourceId > 0) {
			loadFromResource();
		}
	}

	public void release() {
		// Acts only when frame bytes are held, so a header-only sheet keeps its tables.
		if (frameData != null) {
			loaded = false;
			frameCount = 0;
			frameData = null;
			offsets = null;
			sizes = null;
			System.gc();
		}
	}

	public void loadFromResource() {
		StringBuffer sb = new StringBuffer("/");
		sb.append(resourceId);
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
			frameCount = (short) BJGame.bytesToShort((byte) (is.read() & 255), (byte) (is.read() & 255));
			// Each entry is two bytes; e.g. frameCount 3 gives 6-byte offset and size tables.
			int len = frameCount * 2;
			offsets = new byte[len];
			sizes = new byte[len];
			is.readFully(offsets);
			is.readFully(sizes);
			is.close();
			is = null;
		} catch (Exception exception) {
		}
		sb = null;
	}

	public void loadFromPackage() {
		release();
		StringBuffer sb = new StringBuffer("/");
		sb.append(resourceId);
		byte[] buf = BJGame.gameCanvas.loadResource(sb.toString());
		if (buf == null) {
			return;
		}
		int bufIndex = 0;
		frameCount = (short) BJGame.bytesToShort(buf[bufIndex], buf[++bufIndex]);
		++bufIndex;
		int len = frameCount * 2;
		offsets = new byte[len];
		sizes = new byte[len];
		System.arraycopy(buf, bufIndex, offsets, 0, len);
		bufIndex += len;
		System.arraycopy(buf, bufIndex, sizes, 0, len);
		bufIndex += len;
		// The bytes after the 2 + 4*frameCount header are frame data, and offsets index into this
		// array.
		len = buf.length - bufIndex;
		frameData = new byte[len];
		System.arraycopy(buf, bufIndex, frameData, 0, len);
		buf = null;
		sb = null;
		System.gc();
		loaded = true;
	}

	public byte[] getFrameData(int frameIndex, int offset) {
		byte[] buf;
		if (frameIndex >= frameCount) {
			return null;
		}
		if (!loaded) {
			return readFrame(frameIndex, offset);
		}
		int frameOffset = BJGame.bytesToShort(offsets[frameIndex * 2], offsets[frameIndex * 2 + 1]);
		int frameLen = BJGame.bytesToShort(sizes[frameIndex * 2], sizes[frameIndex * 2 + 1]);
		// The frame is copied after offset leading zero bytes. E.g. offset 19 and a 100-byte frame
		// give a 119-byte buffer with the data at 19..118.
		buf = new byte[frameLen + offset];
		System.arraycopy(frameData, frameOffset, buf, offset, frameLen);
		BJGame.gameCanvas.xorBuffer(buf, offset);
		return buf;
	}

	/**
	 * Copies the summed sizes from the first frame's offset, so the frames must sit back to back
	 * in frameData. It reads frameData directly, so loadFromPackage must have run.
	 */
	public byte[] getFrames(int startIndex, int count, int offset) {
		byte[] buf;
		if (startIndex >= frameCount) {
			return null;
		}
		int frameOffset = BJGame.bytesToShort(offsets[startIndex * 2], offsets[startIndex * 2 + 1]);
		int frameLen = BJGame.bytesToShort(sizes[startIndex * 2], sizes[startIndex * 2 + 1]);
		for (int i = 1; i < count; i++) {
			frameLen += BJGame.bytesToShort(sizes[(startIndex + i) * 2], sizes[(startIndex + i) * 2 + 1]);
		}
		buf = new byte[frameLen + offset];
		System.arraycopy(frameData, frameOffset, buf, offset, frameLen);
		BJGame.gameCanvas.xorBuffer(buf, offset);
		return buf;
	}

	public byte[] readFrame(int frameIndex, int offset) {
		byte[] rbuf;
		int frameLen;
		if (frameIndex >= frameCount) {
			return null;
		}
		// Skips the header plus frameOffset; e.g. frameCount 3 and offset 10 skip 2 + 12 + 10 = 24
		// bytes.
		int headerLen = 2 + (frameCount * 4);
		int frameOffset = BJGame.bytesToShort(offsets[frameIndex * 2], offsets[frameIndex * 2 + 1]);
		frameLen = BJGame.bytesToShort(sizes[frameIndex * 2], sizes[frameIndex * 2 + 1]);
		StringBuffer sb = new StringBuffer("/");
		sb.append(resourceId);
		rbuf = null;
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
			is.skipBytes(headerLen + frameOffset);
			rbuf = new byte[frameLen + offset];
			is.readFully(rbuf, offset, frameLen);
			is.close();
			is = null;
		} catch (Exception e) {
		}
		BJGame.gameCanvas.xorBuffer(rbuf, offset);
		sb = null;
		return rbuf;
	}

	public Image getImage(int frameIndex) {
		System.gc();
		// Asks for 19 leading bytes before the frame, and the whole buffer is decoded as one
		// image.
		byte[] buf = getFrameData(frameIndex, 19);
		if (buf == null) {
			return null;
		}
		Image image = null;
		try {
			image = Image.createImage(buf, 0, buf.length);
		} catch (Exception e) {
		}
		buf = null;
		System.gc();
		return image;
	}
}
