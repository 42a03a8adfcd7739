package details;

import java.util.LinkedHashMap;

/** One contact as plain maps and lists: "id", "displayName" and each requested property. */
public class ContactDetails extends LinkedHashMap<String, Object> {
}
