package t3.utils;

import java.util.Optional;

import org.bson.Document;

/**
 * One name in a shell scope: its type ("function", "object", "collection", "helper", "operator",
 * "fieldKey", or whatever the shell reports), the signature shown for a function, and an optional
 * description of the form {link, elements: [{type, value}]}.
 */
public class EnvironmentElement {

	private final String name;
	private final String type;
	private final String functionSignature;
	private final Document functionDescription;

	public EnvironmentElement(String name, String type, String functionSignature) {
		this(name, type, functionSignature, null);
	}

	public EnvironmentElement(String name, String type, String functionSignature, Document functionDescription) {
		this.name = name;
		this.type = type;
		this.functionSignature = functionSignature;
		this.functionDescription = functionDescription;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getFunctionSignature() {
		return functionSignature;
	}

	public Optional<Document> getFunctionDescription() {
		return Optional.ofNullable(functionDescription);
	}

	@Override
	public String toString() {
		return "EnvironmentElement{name='" + name + "', type='" + type + "', functionSignature='" + functionSignature + "'}";
	}
}
