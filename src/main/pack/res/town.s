# The village: a saved game runs this again to rebuild the scene.
loadMap tiles.png
loadMapLayer town0.map 0
loadMapLayer town1.map 1
playMusic theme.mid
addActor hero.png 0 5 6
setPlayerFrames 0 1
setPlayerDirection 2
setSpeed 4
addActor elder.png 1 5 5
setActorName 1 长老
setActorTag 1 !
setActorText 1 村外的山贼又来了,小心些。
addActor walker.png 2 4 6
setActorName 2 阿行
setFacing 3
setActorFrames 0 1
setActorScript 2 walk.s
addActor sage.png 3 6 6
setActorName 3 贤者
setActorFacing 3 1
setActorScript 3 talk.s
addActor bandit.png 4 5 9
setActorName 4 山贼
setActorDescription 4 拦路的山贼
setActorAnimation 4 bandit.png 0 1
setActorScript 4 fight.s
placeSprite fire.png 8 3
setCameraPosition 0 0
redrawScene
