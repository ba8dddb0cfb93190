package app.format;

/**
 * Forwards calls to a provider object that is loaded by class name and invoked through reflection.
 */
public class ReflectiveWrapper extends CryptoProvider {

	/** Contains the class' name. */
	public String className = "";

	/** Contains a reference to the instantiated object. */
	public Object instance = null;

	/**
	 * Initializes the class' provider.
	 * 
	 * @param className Name of the provider class.
	 * @throws ClassNotFoundException Occurs when the implementing class is not found.
	 * @throws IllegalAccessException Occurs if the implementing class cannot be loaded.
	 * @throws InstantiationException Occurs if the class cannot be instantiated.
	 */
	public ReflectiveWrapper(final String className)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		Class providerClass = Class.forName(className);
		this.instance = providerClass.newInstance();
		this.className = className;
	}

	// Encapsulates a reflective call for exception catching; the LicenseException is thrown undeclared.
	public static Object invokeWithArg(final Object providerInstance, final String methodName, final String methodArg,
			final String errorTitle) {
		Object[] params;
		try {
			params = new Object[] { methodArg };
			return ReflectiveWrapper.invokeMethod(providerInstance, methodName, params);
		}
		catch (Exception exception) {
			throw sneakyThrow(new LicenseException(TextFormatter.joinTriple(3179, 29, 72) + errorTitle + " \""
					+ methodArg + TextFormatter.joinTriple(3208, 3, 60) + CryptoException.describeCause(exception)));
		}
	}

	/**
	 * Invokes a method with the given name using dynamic reflection.
	 * 
	 * @param instance Object to reflectively call a method for.
	 * @param methodName Name of the method looked up.
	 * @param params Parameters provided with the call.
	 * @return Returns the method's return value.
	 * @throws LicenseException Occurs if the method lookup or call fails.
	 */
	public static Object invokeMethod(final Object instance, final String methodName, Object[] params)
			throws LicenseException {
		try {
			Class[] paramCls = new Class[0];
			if (params != null) {
				paramCls = new Class[params.length];
				for (int i = 0; i < params.length; i++) {
					paramCls[i] = params[i].getClass();
				}
			}
			return instance.getClass().getMethod(methodName, paramCls).invoke(instance, params);
		}
		catch (Exception exception) {
			StringBuilder sb = new StringBuilder();
			sb.append(TextFormatter.joinTriple(3131, 23, 67));
			sb.append(methodName);
			sb.append(TextFormatter.joinTriple(3154, 25, 122));
			String temp = sb.toString();
			throw new LicenseException(temp);
		}
	}

	/**
	 * Returns the provider's object for the given name, falling back to {@link #newHasher(String)}.
	 * 
	 * @param methodName Name passed to the provider.
	 * @return Object created by the provider.
	 */
	@Override
	public TransformBase newDigest(final String methodName) {
		try {
			// invokeWithArg throws this exception without declaring it.
			if (false) {
				throw (LicenseException) null;
			}
			return (TransformBase) ReflectiveWrapper.invokeWithArg(this.instance, TextFormatter.joinTriple(3411, 16, 9),
					methodName, TextFormatter.joinTriple(3427, 18, 69));
		}
		catch (LicenseException exception) {
			return this.newHasher(methodName);
		}
	}

	/**
	 * Returns the provider's object for the given name.
	 * 
	 * @param methodName Name passed to the provider.
	 * @return Object created by the provider.
	 */
	@Override
	public TransformBase newHasher(final String methodName) {
		return (TransformBase) ReflectiveWrapper.invokeWithArg(this.instance, TextFormatter.joinTriple(3381, 16, 26),
				methodName, TextFormatter.joinTriple(3397, 14, 123));
	}

	/**
	 * Returns the provider's object for the given name.
	 * 
	 * @param methodName Name passed to the provider.
	 * @return Object created by the provider.
	 */
	@Override
	public Descriptor newCodec(final String methodName) {
		return (Descriptor) ReflectiveWrapper.invokeWithArg(this.instance, TextFormatter.joinTriple(3340, 22, 80),
				methodName, TextFormatter.joinTriple(3362, 19, 127));
	}

	/**
	 * Returns the provider's object for the given name.
	 * 
	 * @param methodName Name passed to the provider.
	 * @return Object created by the provider.
	 */
	@Override
	public BinaryValue newCipher(final String methodName) {
		return (BinaryValue) ReflectiveWrapper.invokeWithArg(this.instance, TextFormatter.joinTriple(3445, 21, 64),
				methodName, TextFormatter.joinTriple(3466, 20, 103));
	}

	/**
	 * Returns the provider's object for the given name.
	 * 
	 * @param methodName Name passed to the provider.
	 * @return Object created by the provider.
	 */
	@Override
	public BlockCipherEngine newVerifier(final String methodName) {
		return (BlockCipherEngine) ReflectiveWrapper.invokeWithArg(this.instance,
				TextFormatter.joinTriple(3533, 21, 68), methodName, TextFormatter.joinTriple(3554, 19, 88));
	}

	/**
	 * Returns the provider's object for the given name.
	 * 
	 * @param methodName Name passed to the provider.
	 * @return Object created by the provider.
	 */
	@Override
	public ByteSink newRandom(final String methodName) {
		return (ByteSink) ReflectiveWrapper.invokeWithArg(this.instance, TextFormatter.joinTriple(3486, 24, 75),
				methodName, TextFormatter.joinTriple(3510, 23, 10));
	}

	/**
	 * Returns the class' name.
	 * 
	 * @return Class' name.
	 */
	@Override
	public String getName() {
		return className;
	}

	// Throws the given exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
