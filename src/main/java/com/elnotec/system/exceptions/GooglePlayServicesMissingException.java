package com.elnotec.system.exceptions;

public class GooglePlayServicesMissingException extends Exception {
}
