showDialog 山贼 留下买路钱!
startBattle
addExperience 30
showMessage 山贼逃走了。
removeActor 4
