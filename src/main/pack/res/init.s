# Runs once at start-up. Variables declared here live for the whole game.
var answer
var mood
