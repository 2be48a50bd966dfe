package com.alviren.symmetryblue2.bleauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alviren.symmetryblue2.bleauth.events.BlePacket;
import com.alviren.symmetryblue2.bleauth.events.CommandCodes;
import com.alviren.symmetryblue2.bleauth.events.Crc16;
import com.alviren.symmetryblue2.bleauth.events.Frame;
import com.alviren.symmetryblue2.bleauth.transaction.AesCipher;
import com.alviren.symmetryblue2.bleauth.transaction.DiffieHellman;
import com.alviren.symmetryblue2.bleauth.transaction.Ecdh;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The protocol's helpers and the ECDH library, on the plain JVM. */
public class ProtocolTest {
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void crc16IsIso14443TypeA() {
        assertEquals(0xBF05, Crc16.computeCrc(CHECK, 25443));
        assertEquals(0x6363, Crc16.computeCrc(new byte[0], 25443));
    }

    @Test
    public void bleUtilsConvertLittleEndianAndHex() {
        assertArrayEquals(new byte[]{4, 3, 2, 1}, BleUtils.intToBytes(0x01020304));
        assertArrayEquals(new byte[]{0x05, (byte) 0xBF}, BleUtils.intToShortBytes(0xBF05));
        assertEquals((byte) 0xF0, CommandCodes.instance.getAckCode());
        assertEquals((byte) 0xF1, CommandCodes.instance.getNackCode());
        assertEquals("0AFF", BleUtils.toHex(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, BleUtils.hexToBytes("0aff"));
    }

    @Test
    public void frameParsesBuildsAndAdvances() {
        byte[] bytes = {0x70, 6, 1, 2, 3};
        Frame frame = Frame.PARSER.parse(bytes);
        assertEquals(0x70, frame.getKind());
        assertArrayEquals(bytes, frame.toBytes());
        assertArrayEquals(new byte[]{(byte) 0xF0, 7}, Frame.PARSER.parse(new byte[]{(byte) 0xF0, 7}).toBytes());

        Frame outgoing = new Frame((byte) 0x70, (byte) 0x04, CHECK);
        outgoing.advanceAndSign();
        byte[] sent = outgoing.toBytes();
        assertEquals(6, sent[1]);
        assertArrayEquals(CHECK, Arrays.copyOfRange(sent, 2, 11));
        assertArrayEquals(new byte[]{(byte) 0xBF, 0x05}, Arrays.copyOfRange(sent, 11, 13));

        Frame wraps = new Frame((byte) 0x70, (byte) 0xFF, new byte[0]);
        wraps.advanceAndSign();
        assertEquals(1, wraps.toBytes()[1]);
    }

    @Test
    public void blePacketRoundTripsAndChecksSignature() {
        byte[] bytes = new BlePacket((byte) 1, (byte) 2, new byte[]{9, 8, 7}, null).toBytes();
        int crc = Crc16.computeCrc(new byte[]{1, 2, 3, 9, 8, 7}, 25443);
        assertArrayEquals(new byte[]{1, 2, 3, 9, 8, 7, (byte) crc, (byte) (crc >> 8)}, bytes);

        BlePacket parsed = BlePacket.PARSER.parse(bytes);
        assertEquals(1, parsed.getMessageType());
        assertEquals(2, parsed.getFlags());
        assertArrayEquals(new byte[]{9, 8, 7}, parsed.getPayload());
        assertTrue(parsed.verifySignature());

        bytes[7] ^= 1;
        assertFalse(BlePacket.PARSER.parse(bytes).verifySignature());
        assertFalse(BlePacket.PARSER.parse(Arrays.copyOf(bytes, 7)).verifySignature());

        // A length byte above 127 still counts as the payload's length.
        byte[] longPayload = new byte[200];
        Arrays.fill(longPayload, (byte) 3);
        BlePacket longParsed = BlePacket.PARSER.parse(new BlePacket((byte) 1, (byte) 2, longPayload, null).toBytes());
        assertArrayEquals(longPayload, longParsed.getPayload());
        assertTrue(longParsed.verifySignature());
    }

    @Test
    public void aesCipherEncryptsCbcWithTheFirstBlockOfTheIv() throws Exception {
        byte[] key = Arrays.copyOf(CHECK, 16);
        byte[] iv = new byte[20];
        Arrays.fill(iv, (byte) 7);
        byte[] encrypted = AesCipher.instance.encrypt(CHECK, key, iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
        assertArrayEquals(CHECK, cipher.doFinal(encrypted));
        assertNull(AesCipher.instance.encrypt(CHECK, new byte[5], iv));
    }

    @Test
    public void diffieHellmanComputesPublicAndSharedValues() {
        DiffieHellman dh = DiffieHellman.getInstance();
        int largestPrivate = 0;
        for (int i = 0; i < 100; i++) {
            dh.setup((byte) 23, (byte) 5, (byte) 8);
            BigInteger exponent = BigInteger.valueOf(dh.privateValue & 0xFF);
            largestPrivate = Math.max(largestPrivate, dh.privateValue & 0xFF);
            assertEquals(BigInteger.valueOf(5).modPow(exponent, BigInteger.valueOf(23)).intValue(), dh.publicValue);
            assertEquals(BigInteger.valueOf(8).modPow(exponent, BigInteger.valueOf(23)).intValue(), dh.sharedValue);
        }
        // The private value is drawn from the whole byte, not from ten values.
        assertTrue(largestPrivate >= 10);
    }

    @Test
    public void ecdhAgreesWithPeerAndWithTheJdk() throws Exception {
        Ecdh ecdh = Ecdh.instance;
        ecdh.generateKeyPair();
        byte[] ownPublic = ecdh.getPublicKey().clone();
        byte[] peerPublic = new byte[33], peerPrivate = new byte[32], peerSecret = new byte[32], peerKey = new byte[16];
        ecdh.ethosGenerateKeyset(peerPublic, peerPrivate);
        ecdh.computeSharedSecret(peerPublic);
        ecdh.deriveKey();
        ecdh.ethosGenerateSecret(ownPublic, peerPrivate, peerSecret);
        ecdh.ethosDeriveSessionKey(peerSecret, peerKey);
        assertArrayEquals(peerKey, ecdh.getSessionKey());
        assertArrayEquals(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(peerSecret), 16), peerKey);

        // The JDK reads the compressed point and computes the same secret with its own key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair jdk = generator.generateKeyPair();
        ECParameterSpec curve = ((ECPublicKey) jdk.getPublic()).getParams();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(jdk.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(decompress(peerPublic, curve), curve)), true);
        byte[] jdkSecret = agreement.generateSecret();
        byte[] nativeSecret = new byte[32];
        ecdh.ethosGenerateSecret(compress(((ECPublicKey) jdk.getPublic()).getW()), peerPrivate, nativeSecret);
        assertArrayEquals(jdkSecret, nativeSecret);
    }

    @Test(expected = IllegalArgumentException.class)
    public void ecdhRefusesAnInvalidPeerKey() {
        byte[] bad = new byte[33];
        bad[0] = 0x05;
        Ecdh.instance.ethosGenerateSecret(bad, new byte[32], new byte[32]);
    }

    private static ECPoint decompress(byte[] point, ECParameterSpec curve) {
        BigInteger p = ((java.security.spec.ECFieldFp) curve.getCurve().getField()).getP();
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(point, 1, 33));
        BigInteger rhs = x.pow(3).add(curve.getCurve().getA().multiply(x)).add(curve.getCurve().getB()).mod(p);
        BigInteger y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        assertEquals(rhs, y.multiply(y).mod(p));
        if (y.testBit(0) != (point[0] == 3)) y = p.subtract(y);
        return new ECPoint(x, y);
    }

    private static byte[] compress(ECPoint point) {
        byte[] x = point.getAffineX().toByteArray();
        byte[] out = new byte[33];
        out[0] = (byte) (point.getAffineY().testBit(0) ? 3 : 2);
        System.arraycopy(x, Math.max(0, x.length - 32), out, 33 - Math.min(32, x.length), Math.min(32, x.length));
        return out;
    }
}
