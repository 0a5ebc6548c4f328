package com.elnotec.system.exceptions;

public class IncorrectROXIMITYJSON extends Exception {
}
