package co.com.garribex.kronos;

import java.util.Map;

/**
 * TimeStampProviderFactory carry out the creation of instances of TimeStampProvider, 
 * the use of this stops that you worry to know what implementation of TimeStampProvider should create.
 */
public class TimeStampProviderFactory {

	/**
	 * The single factory instance is created lazily without synchronization; the instance holds no
	 * state, and each call still builds a new provider.
	 */
	private static TimeStampProviderFactory instance;
	
	/**
	 * Create a TimeStampProvider that authenticates against the TSA with a user and password.
	 * @return a new TimeStampProvider.
	 * @throws Exception.
	 */ 
	public static TimeStampProvider createInstance(Map<String, Object> keystoreInfo,String urlTSA, 
			String hashAlgorithm, 
			String userTsa,String passTsa) throws Exception{
		try {
			// A null instance is replaced here before use, so the dereference below depends on the
			// constructor succeeding; if it failed, the catch only prints the trace and the next
			// line would throw a NullPointerException.
			if(instance == null)
				instance = new TimeStampProviderFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance.initImplementation( keystoreInfo, urlTSA, hashAlgorithm, userTsa, passTsa);
	}
	
	/***
	 * Create a TimeStampProvider
	 * @param keystoreInfo  
	 * @param urlTSA		
	 * @param hashAlgorithm
	 * @param proxyServer	
	 * @param proxyPort		
	 * @return  TimeStampProvider
	 * @throws Exception
	 */
	public static TimeStampProvider createInstance(Map<String, Object> keystoreInfo,String urlTSA,  
			String hashAlgorithm, 
			String proxyServer, int proxyPort) throws Exception{
		try {
			if(instance == null)
				instance = new TimeStampProviderFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Same lazy setup as the user and password overload, but this path sets a proxy host and
		// port instead of TSA credentials.
		return instance.initImplementation( keystoreInfo, urlTSA, hashAlgorithm, proxyServer, proxyPort);
	}
	
	//Inicia una nueva implementacion para la API
	private TimeStampProviderImpl initImplementation(Map<String, Object> keystoreInfo,String urlTSA, 
														String hashAlgorithm, 
														String userTsa,String passTsa) throws Exception{
		TimeStampProviderImpl tsp = new TimeStampProviderImpl();
		tsp.setHashAlgorithm(hashAlgorithm);
		// With an empty map the keystore is left unset, which is what later signing, such as
		// signTSQ, depends on. A null map throws a NullPointerException here before any setter
		// runs.
		if(keystoreInfo.size() != 0)
			tsp.setKeystoreInfo(keystoreInfo);
		tsp.setURL(urlTSA);
		tsp.setUserTsa(userTsa);
		tsp.setPassTsa(passTsa);
		
		return tsp;
	}
	
	/***
	 * Create a TimeStampProvider
	 * @param keystoreInfo  
	 * @param urlTSA		
	 * @param hashAlgorithm
	 * @param proxyServer	
	 * @param proxyPort		
	 * @return  TimeStampProvider
	 * @throws Exception
	 */
	private TimeStampProviderImpl initImplementation(Map<String, Object> keystoreInfo,String urlTSA, 
			String hashAlgorithm, 
			String proxyServer, int proxyPort) throws Exception{
		TimeStampProviderImpl tsp = new TimeStampProviderImpl();
		tsp.setHashAlgorithm(hashAlgorithm);
		// Unlike the credential overload, the map is passed through even when empty, so an empty
		// map here is handed to the provider as the keystore info rather than being skipped.
		tsp.setKeystoreInfo(keystoreInfo);
		tsp.setURL(urlTSA);
		tsp.setProxy(proxyServer);
		tsp.setPort(proxyPort);
		
		return tsp;
	}
}
