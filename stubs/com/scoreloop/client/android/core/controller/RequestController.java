/*
 * Stand-in for the score service's request controller, handed to the observer with each answer.
 */
package com.scoreloop.client.android.core.controller;

public class RequestController {
}
