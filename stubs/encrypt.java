/*
 * Prints SSOEncryptor.encrypt of each argument: the form in which settings such as the AWS keys and
 * SAML_SECRET are given. Run: java -cp <the program's classpath> -DSAML_HOME_PATH=<home> stubs/encrypt.java <text>...
 */
public class encrypt {
	public static void main(String[] args) {
		for (String arg : args) {
			System.out.println(org.springframework.security.saml.web.SSOEncryptor.encrypt(arg));
		}
	}
}
