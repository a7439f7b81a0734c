/*
 * The plain stand-in for the game's native engine libraries codec, fmodex and openssl: the game
 * only loads them, so they hold nothing.
 */
int angelica_empty_stand_in;
