package dorbevo.restclient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Gives JAXB unmarshallers for the array's XML answers. The contexts are built once per class;
 * an unmarshaller is not thread-safe, so each call gets a new one.
 */
public final class XMLMapperBuilder {

	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

	private XMLMapperBuilder() {
	}

	public static <E> Unmarshaller getUnmarshaller(Class<E> type) throws JAXBException {
		JAXBContext context = CONTEXTS.get(type);
		if (context == null) {
			context = JAXBContext.newInstance(type);
			CONTEXTS.put(type, context);
		}
		return context.createUnmarshaller();
	}
}
