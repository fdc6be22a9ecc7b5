package models;

/**
 * The request body for addVenue, the write model of a Venue as APICollection is for a Collection.
 * Nothing sends one yet, so it carries no fields.
 */
public class APIVenue {
}
