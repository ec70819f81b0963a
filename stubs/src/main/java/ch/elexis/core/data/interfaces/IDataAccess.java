/* Stand-in of the host application's data-access interface, not the real host: a plug-in offers
 * placeholders that the host's text system resolves for an object. */
package ch.elexis.core.data.interfaces;

import ch.elexis.data.PersistentObject;
import ch.rgw.tools.Result;

import java.util.List;

public interface IDataAccess {
	enum TYPE {
		STRING
	}

	class Element {
		private final String placeholder;

		public Element(TYPE type, String name, String placeholder, Class<? extends PersistentObject> reference,
			int numOfParams){
			this.placeholder = placeholder;
		}

		public String getPlaceholder(){
			return placeholder;
		}
	}

	String getName();

	String getDescription();

	List<Element> getList();

	Result<Object> getObject(String descriptor, PersistentObject dependentObject, String dates, String[] params);
}
