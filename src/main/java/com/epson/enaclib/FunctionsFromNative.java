/*
 * Cryptographic helpers built on the standard Java security APIs: HMAC-SHA256, P-256 key pair
 * generation that exports the public key as raw X and Y bytes, ECDH shared-secret derivation, and
 * AES-CBC without padding. The key pair is kept in mKeyPair, so generatePairKey must run before
 * generateShareSecretKey, and each new pair replaces the previous one. Most methods report failure
 * by returning an empty array instead of throwing.
 */
package com.epson.enaclib;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FunctionsFromNative {

    /**
     * Bytes per P-256 coordinate, so an exported public key is 64 bytes.
     */
    final int DATA_LENGTH = 32;
    private final String TRANSFORMATION = "AES/CBC/NoPadding";
    private KeyPair mKeyPair;


    /**
     * 受け取ったデータからhash値を計算します。
     * @param signatureSecretKey    計算に使う鍵
     * @param scanCmdData           計算したいデータ
     * @return                      HMAC-SHA256値
     */
    public byte[] calcHash(byte[] signatureSecretKey, byte[] scanCmdData){
        // An empty key yields an empty array, the same value returned for algorithm or key errors.
        if( signatureSecretKey.length <= 0 ){
            return new byte[0];
        }

        final SecretKeySpec secretKeySpec = new SecretKeySpec( signatureSecretKey, "HmacSHA256" ); // メッセージ認証コードの鍵作成

        try{
            // 鍵をセット
            final Mac hmacSha256 = Mac.getInstance("HmacSHA256");
            hmacSha256.init(secretKeySpec);
            // The HMAC-SHA256 result is always 32 bytes.
            return( hmacSha256.doFinal( scanCmdData ) );

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return( new byte[0] );
        }
    }

    /**
     * 公開鍵と秘密鍵を生成します。
     * @return                  公開鍵バイナリ配列  (X、Y座標バイナリ)
     */
    public byte[] generatePairKey(){
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("EC");
            ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1");

            byte[] result;

            // The RuntimeException that putBuffer can throw is not among the caught exceptions and
            // propagates to the caller.
            do {
                result = createKeyPairByte( keyGen, ecSpec );
            }while( result.length == 0 );   // 空の結果の場合は再生成する
            return result;

         }catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | IllegalStateException e){ // NoSuchAlgorithmException、InvalidAlgorithmParameterException、IllegalStateExceptionが発生した場合
            return( new byte[0] );
        }
    }

    /**
     * 公開鍵と秘密鍵を生成し、公開鍵をバイト列数調整したものを返します
     * @param keyGen    キーペア生成用パラメータ
     * @param ecSpec    生成したいキーペアの情報を渡す
     * @return          生成し、調整したキーペア
     * @throws InvalidAlgorithmParameterException
     */
    private byte[] createKeyPairByte( KeyPairGenerator keyGen, ECGenParameterSpec ecSpec ) throws InvalidAlgorithmParameterException {
        keyGen.initialize(ecSpec); // セット
        // Overwrites any earlier pair, so a shared key derived afterwards uses this private key.
        mKeyPair = keyGen.generateKeyPair(); // 生成
        final ECPublicKey pkey = (ECPublicKey) mKeyPair.getPublic();  // 公開鍵
        final ECPoint w = pkey.getW();
        // toByteArray gives the minimal signed big-endian form: 33 bytes with a leading 0x00 when
        // the top bit is set, or fewer than 32 when the value has leading zero bytes.
        final byte[] wx = w.getAffineX().toByteArray();
        final byte[] wy = w.getAffineY().toByteArray();

        // X,Yをくっつける
        final ByteBuffer result = ByteBuffer.allocate( DATA_LENGTH * 2 );
        putBuffer( result, wx, DATA_LENGTH );               // XとYをまとめる
        putBuffer( result, wy, DATA_LENGTH );

        return result.array();
    }

    /**
     * 指定したバイト列をバッファに追加します
     * @param dst           XとYをまとめるバッファ
     * @param data          追加したいデータ
     * @param length        目標とするバイト数
     */
    void putBuffer( ByteBuffer dst, byte[] data, int length )
    {
        // 目標バイト数に調整する
        final int dataLength = data.length;
        // Positive sub means extra leading bytes, negative means missing ones. For 33 bytes, sub
        // is 1 and byte 0 must be zero; for 31 bytes, one zero is written first and then all 31
        // bytes.
        final int sub = data.length - length;
        final int startIndex;
        final int putLength;

        if( sub < 0 ){
            for( int i = 0; i < -sub; i++ ){
                dst.put( ( byte ) 0 );              // 不足分の先頭を0で埋める
            }
            startIndex = 0;
            putLength = data.length;
        }
        else if( sub > 0 ){
            for( int i = 0; i < sub; i++ ) {
                if( data[i] != 0 ){
                    // A non-zero byte in the trimmed prefix means the value does not fit in length
                    // bytes.
                    throw new RuntimeException( "key data error" );
                }
            }

            startIndex = sub;
            putLength = data.length - sub;
        }
        else{
            startIndex = 0;
            putLength = data.length;
        }
        dst.put( data, startIndex, putLength );
    }

    /**
     * プリンターから受け取った公開鍵から本機器の公開鍵、秘密鍵をもとに共有鍵を生成します
     * （失敗後などはgeneratePairKeyを再度してから、本関数を実行する必要あり）
     * @param publicKeyFromPrinter  プリンターから受け取った公開鍵バイナリ配列(X、Y座標バイナリ)
     * @return                      共有鍵
     */
    public byte[] generateShareSecretKey(byte[] publicKeyFromPrinter ){
        // Input is split into two equal halves read as unsigned big-endian X and Y; for 64 bytes,
        // X is bytes 0-31 and Y is bytes 32-63, and an odd trailing byte is ignored.
        int half = publicKeyFromPrinter.length / 2;
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKeyFromPrinter, 0, half));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKeyFromPrinter, half, half*2));
        ECPoint ecPoint = new ECPoint(x, y);

        // The peer's point is placed on the curve of our own key, so the peer must use the same
        // curve; mKeyPair must already be set by generatePairKey.
        ECParameterSpec ecParameterSpec = ((ECPublicKey) mKeyPair.getPublic()).getParams();
        ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec( ecPoint, ecParameterSpec );

        try {
            // プリンターの公開鍵を生成
            final KeyFactory keyFactory = KeyFactory.getInstance("EC");
            final ECPublicKey plainPublicKey = ( ECPublicKey ) keyFactory.generatePublic( ecPublicKeySpec );

            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH"); // 鍵共有

            keyAgreement.init( mKeyPair.getPrivate() );
            keyAgreement.doPhase( plainPublicKey, true );

            // For P-256 the ECDH secret is 32 bytes.
            return( keyAgreement.generateSecret() );   // 共有鍵

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException e) {  // 例外に応じたエラー
            return ( new byte[0] );
        }
    }

    /**
     * AES-128暗号化
     * @param key   暗号化に使う鍵
     * @param cmd   暗号化するデータ
     * @return      IVと暗号化テキストを連結したもの
     */
    public byte[] encryptWithAes128( byte[] key, byte[] cmd ){
        // Only 16-byte keys are accepted here; decryptWithAes128 makes no such check.
        if( key.length != 16 ){
            return ( new byte[0] );
        }
        try {
            final SecretKeySpec secretKey = new SecretKeySpec( key, "AES" );
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider generates a random one for CBC, read back below.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // With NoPadding, cmd must be a multiple of 16 bytes, or IllegalBlockSizeException
            // turns the result into an empty array.
            byte[] outputBytes = cipher.doFinal(cmd);   // 暗号化データ
            byte[] initializationVector = cipher.getIV();

            final ByteBuffer result = ByteBuffer.allocate( initializationVector.length + outputBytes.length );
            // Output is the 16-byte IV followed by the ciphertext, e.g. 48 bytes for a 32-byte
            // command.
            result.put(initializationVector).put(outputBytes);
            return result.array();      // 返す

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            return ( new byte[0] );
        }
    }

    /**
     * AES-128複号化
     * @param key       複号化に使う鍵
     * @param in        複号化するデータ
     * @param iv        AES-128暗号のIV
     * @return          複号化テキスト
     */
    public byte[] decryptWithAes128( byte[] key, byte[] in, byte[] iv){
        try {
            final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // The IV is supplied separately rather than taken from the front of the data, and the
            // input must be a multiple of 16 bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] outputBytes = cipher.doFinal(in);    // 複号化データ

            return outputBytes;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            return( new byte[0] );
        }
    }


    public int sample( int a )
    {
        // Returns twelve times the input, e.g. 3 gives 36; large values wrap on int overflow.
        return( a * 12 );
    }
}
