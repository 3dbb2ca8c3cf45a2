package t3.utils.export;

/**
 * Where an export writes its documents.
 */
public enum ExportContainer
{
	FILE,
	COLLECTION,
	CLIPBOARD
}
