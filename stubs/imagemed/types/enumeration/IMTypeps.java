// Stand-in for the platform's study preparing status, ascending from FROZEN to HOT.
package imagemed.types.enumeration;

public class IMTypeps {
	public enum PsValue {
		FROZEN, COLD, HOT;

		public int getDbValue() {
			return ordinal();
		}
	}
}
