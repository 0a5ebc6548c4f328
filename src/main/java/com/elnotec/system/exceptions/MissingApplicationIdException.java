package com.elnotec.system.exceptions;

public class MissingApplicationIdException extends Exception {
}
