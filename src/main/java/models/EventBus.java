package models;

/**
 * Simple Event Classes
 */
public class EventBus {}
