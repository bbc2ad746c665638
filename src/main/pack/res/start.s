# A new journey: the party's stats, then the first scene.
setStat hp 100
setStat mp 50
setStat atk 20
setStat exp 0
pendingScript town.s
jump town.s
