package caltaren.incomdent.persistence;

/**
 * Marks the package whose Preferences node holds the settings both programs share.
 */
public class MockPersistence {
}
