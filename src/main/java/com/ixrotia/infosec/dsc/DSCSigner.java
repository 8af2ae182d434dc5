/*
 * Signs text with a private key from a keystore and an X.509 certificate, both loaded as classpath
 * resources, and Base64-encodes the resulting signature; it can also check such a signature
 * against the original text. The constructor reads a properties file whose paths, alias and
 * passwords replace the field defaults. main turns the command line into either a sign or a verify
 * call. The cryptography itself is delegated to BouncyCastleCrypto.signData2 and verifSignData2.
 */
package com.ixrotia.infosec.dsc;

import com.ixrotia.infosec.util.BouncyCastleCrypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class DSCSigner {

	String certificateAliasKey = "abcd1234"; 
	String certificatePath = "server.cer"; 
	String privateKeyPath = "keystore.p12"; 
	String keystoreInstance = "PKCS12"; 
	char[] p12Password = "password".toCharArray(); 
	char[] keyPassword = "password".toCharArray();
  /**
   * Loading the properties happens during construction, so creating an instance can end the
   * process when a required value is missing.
   */
  public DSCSigner(String fileName ){
	
	  loadPropertiesFile(fileName);
	  
  }
	public static void main(String[] args) {
		String signature = null;
 
		
		boolean ecode = false;
		boolean dcode = false;
		String strText=null;
		String path=null;
		// Signing needs exactly three arguments, for example "-e hello app.properties", where the
		// last one names the properties resource.
		if(args.length == 3){
			if("-e".equalsIgnoreCase(args[0])){
			    ecode=true;
				strText = args[1];
				path = args[2];
			}
			 
		}
		// Verification needs exactly four arguments: the flag, the Base64 signature, the original
		// text and the properties resource.
		if(args.length == 4){
			if("-v".equalsIgnoreCase(args[0])){
			    dcode=true;
				signature = args[1];
				strText = args[2];
				path = args[3];
			}
		}

		// Any other argument count or flag prints the usage and exits with status 0.
		if(!ecode && !dcode ) {
			System.out.println("Usage DSCSigner -e text to encode - must be uri encoded and property file need");
			System.out.println("Usage DSCSigner -v <text to validate must be base64 encoded> <origninal data> and property file need");
			System.exit(0);
		}
 
		try {
		  
			DSCSigner mySigner = new DSCSigner(path );
  
			if(ecode) {
				signature = mySigner.getDigitalSignature(strText.getBytes());
  				System.out.println("\n\nDigitalSignatures:"+signature);
			}else if (dcode) {
				
				// An invalid Base64 string throws IllegalArgumentException here, which the catch
				// below reports with a stack trace.
				byte[] signedData = Base64.getDecoder().decode(signature);
				Boolean result = BouncyCastleCrypto.verifSignData2(signedData, strText.getBytes());
				System.out.println("\n\nVerified:"+result);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Each call builds a new signer from the given properties path rather than using this
	 * instance's fields. getBytes uses the platform default charset, so the signing and verifying
	 * sides must share it.
	 */
	public String getDigitalSignature(String sPropPath,String strText) {
	  
		DSCSigner mySigner = new DSCSigner(sPropPath);
		return mySigner.getDigitalSignature(strText.getBytes());
	}
	
	/**
	 * Only the signature bytes and the text reach verifSignData2, so the loaded configuration
	 * supplies no certificate to it. Caught checked exceptions leave the result false, while a
	 * Base64 decoding error propagates to the caller.
	 */
	public Boolean  veryDigitalSignature(String sPropPath,String signature,String strText) {
		  
		DSCSigner mySigner = new DSCSigner(sPropPath);
		Boolean result=false;
		try {
			byte[] signedData = Base64.getDecoder().decode(signature);
		    result = BouncyCastleCrypto.verifSignData2(signedData, strText.getBytes());
		} catch (OperatorCreationException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (CMSException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
 
	/**
	 * Any failure is printed and swallowed, so callers get an empty string instead of an
	 * exception.
	 */
	public String getDigitalSignature(byte[] dataBytes) {
		String signature = "";
 		// These streams come from the system class loader, while the properties file is read
 		// through this class's own loader.
 		try (InputStream certificateStream = ClassLoader.getSystemResourceAsStream(certificatePath);
				InputStream keystoreStream = ClassLoader.getSystemResourceAsStream(privateKeyPath)) {
			
 			// addProvider does not add a provider that is already installed, so repeated calls
 			// leave a single BC entry.
 			Security.addProvider(new BouncyCastleProvider()); 
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509", "BC");
			X509Certificate certificate = (X509Certificate) certFactory
					.generateCertificate(certificateStream); 
			KeyStore keystore = KeyStore.getInstance(keystoreInstance);
			keystore.load(keystoreStream, p12Password); 
			// getKey returns null when the alias is absent from the keystore.
			PrivateKey privateKey = (PrivateKey) keystore.getKey(certificateAliasKey, keyPassword);

			byte[] signedData = BouncyCastleCrypto.signData2(dataBytes, certificate,privateKey ); 
			signature = Base64.getEncoder().encodeToString(signedData); 

		} catch(Exception e) {
			e.printStackTrace(); 
		} 
		return signature; 
	} 


		// Reads the signing configuration from a classpath resource; exits when a required value is missing.
		public  Properties  loadPropertiesFile( String fileName)
		{
		 
		 Properties prop = new Properties();
			try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream( fileName)) {
	 
		 
				prop.load(inputStream); 
		 
			} catch(IOException e)
			{
				// After a read error the Properties object stays empty, so the checks below report
				// certificatePath and exit.
				System.err.println("Unable to load properties file : application.properties");
			}
			 
			   // These values replace the field initializers above; certificateAliasKey and keystoreInstance keep them when absent.
			   certificatePath = prop.getProperty("certificatePath");
			   privateKeyPath = prop.getProperty("privateKeyPath");
			   String p12PasswordStr = prop.getProperty("p12Password");
			   String keyPasswordStr = prop.getProperty("keyPassword");
			   certificateAliasKey = prop.getProperty("certificateAliasKey", certificateAliasKey);
			   keystoreInstance = prop.getProperty("keystoreInstance", keystoreInstance);
			   
			   // The checks run in order and the first missing value ends the process, so only one
			   // problem is reported per run.
			   if(certificatePath == null) {
					System.out.println("properties value certificatePath can not be null");
					System.exit(0);
 				} 
			   if(privateKeyPath == null) {
					System.out.println("properties value privateKeyPath can not be null");
					System.exit(0);
  				}
			   
			   if(p12PasswordStr == null) {
					System.out.println("properties value p12Password can not be null");
					System.exit(0);
 				}else {
					 p12Password = p12PasswordStr.toCharArray();
 				}
			   
				if(keyPasswordStr == null) {
					System.out.println("properties value keyPassword can not be null");
					System.exit(0);
  				}else {
					keyPassword= keyPasswordStr.toCharArray();
 				}
			 return prop;
		}
}
