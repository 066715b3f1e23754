/*
 * Holds a growable byte buffer that a JavaScript engine fills, reads, signs and verifies. The
 * buffer can be loaded from Base64, UTF-8 text or the low bytes of an integer, extended one byte
 * at a time, and read back by index or as Base64. Every Load method clears the buffer first, while
 * Push appends to what is already there. Sign and Sign_Encrypted take a key from AppData and
 * replace the buffer with Signer's output, so the unsigned bytes are gone afterwards.
 */
package net.synoto.android.bridge;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import net.synoto.android.crypto.Signer;
import net.synoto.android.javascript.interfaces.JsEngineByteProcessorInterface;
import net.synoto.android.storage.AppData;

public class JsByteProcessor implements JsEngineByteProcessorInterface {
	
	/**
	 * The only state, shared by every method; bytes are boxed so the list can grow without
	 * tracking capacity.
	 */
	private ArrayList<Byte> bytes = new ArrayList<Byte>();

	@Override
	public String AsBase64() {
		return Base64.encodeToString(com.google.common.primitives.Bytes.toArray(bytes), Base64.DEFAULT);
	}

	@Override
	public boolean Clear() {
		bytes.clear();
		return true;
	}

	@Override
	public int Length() {
		return bytes.size();
	}

	@Override
	public boolean LoadBase64(String base64) {
		// Cleared before decoding, so a decode failure leaves the buffer empty rather than holding
		// the old contents.
		bytes.clear();
		try {
			byte[] data = org.apache.commons.codec.binary.Base64.decodeBase64(base64.getBytes());
			Byte[] byteObjects = new Byte[data.length];
			int k = 0;
			for (byte b : data) {
				byteObjects[k++] = b;
			}
			bytes.addAll(Arrays.asList(byteObjects));
			return true;
		} catch (Exception e) {
			timber.log.Timber.e("Exception converting string to base64");
			return false;
		}
	}

	@Override
	public boolean LoadUInt(int uint, int byteCount) {
		bytes.clear();
		// ByteBuffer writes the int big-endian, and the copy keeps only the last byteCount bytes;
		// e.g. uint 258 with byteCount 2 gives 0x01 0x02. byteCount must be 0 to 4 or copyOfRange
		// throws, after the buffer has already been cleared.
		byte[] data = Arrays.copyOfRange(ByteBuffer.allocate(4).putInt(uint).array(), 4 - byteCount, 4);
		Byte[] byteObjects = new Byte[data.length];
		int k = 0;
		for (byte b : data) {
			byteObjects[k++] = b;
		}
		bytes.addAll(Arrays.asList(byteObjects));
		return true;
	}

	@Override
	public boolean LoadUTF8(String utf8data) {
		bytes.clear();
		try {
			byte[] data = utf8data.getBytes("UTF8");
			Byte[] byteObjects = new Byte[data.length];
			int k = 0;
			for (byte b : data) {
				byteObjects[k++] = b;
			}
			bytes.addAll(Arrays.asList(byteObjects));
			return true;
		} catch (UnsupportedEncodingException e) {
			timber.log.Timber.e("Exception in encoding: %s", e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public boolean Push(int octet) {
		// The cast keeps only the low 8 bits; e.g. 300 is stored as 44.
		bytes.add((byte) octet);
		return true;
	}

	@Override
	public void Sign(int slot) {
		String privateKey = AppData.legacyClientCertificate(slot);
		byte[] unsigned = toByteArray();		
		// The signature overwrites the buffer, so a later AsBase64 returns the signature, not the
		// signed message.
		replaceBytes(Signer.sign(unsigned, privateKey));		
	}

	@Override
	public void Sign_Encrypted() {
		String privateKey = AppData.getTicketPrivateKey();
		byte[] unsigned = toByteArray();		
		replaceBytes(Signer.sign(unsigned, privateKey));
	}

	@Override
	public int ValueAtIndex(int index) {
		// Unboxing yields a signed value, so a stored 0xFF comes back as -1; an index outside
		// 0..Length()-1 throws.
		return bytes.get(index);
	}

	@Override
	public boolean VerifyBase64Signature(int slot, String signature) {
		// The same slot lookup that Sign uses for the private key supplies the key used here for
		// verification.
		String publicKey = AppData.legacyClientCertificate(slot);		
		byte[] byteSignature = Base64.decode(signature, Base64.DEFAULT);
		byte[] unsigned = toByteArray();	
		// Verifies against the whole current buffer, so it must hold exactly the signed message.
		return Signer.verify(unsigned, byteSignature, publicKey);
	}

	/**
	 * Unboxes the list into a primitive array for the Base64 and Signer calls.
	 */
	private byte[] toByteArray() {
		byte[] asBytes = new byte[bytes.size()];
		int index = 0;
		for (Byte b : bytes) {
			asBytes[index++] = b;
		}
		return asBytes;
	}
	
	private boolean replaceBytes(byte[] data) {
		bytes.clear();
		Byte[] byteObjects = new Byte[data.length];
		int k = 0;
		for (byte b : data) {
			byteObjects[k++] = b;
		}
		bytes.addAll(Arrays.asList(byteObjects));
		return true;
	}
	
}
