/*
 * Stand-in for Android's keystore, which Robolectric lacks: a JCA provider named AndroidKeyStore with
 * a KeyStore that holds secret keys in this process's memory and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and stores the key under its alias. The start example and the tests install it.
 */
package com.sellatia.agent.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for Android's keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Installs this provider in place of one installed from another class loader. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
      if (random != null) this.random = random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("a KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
      // Unlike Android's keystore, whose keys give null from getEncoded, this key's raw bytes stay
      // readable; spec settings other than the alias and key size are ignored.
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Creation dates are not kept, so every alias gives null here, where Android's keystore
      // gives the date each entry was stored.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(java.io.OutputStream stream, char[] password) {}

    @Override
    public void engineLoad(java.io.InputStream stream, char[] password) {}
  }
}
